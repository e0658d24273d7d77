/*
 * Adds nothing to ResponseMetaOye; it carries only the shared upgrade, status and message fields.
 */
package com.galberix.app.model;

public class OyeCouponDetails extends ResponseMetaOye {

}
