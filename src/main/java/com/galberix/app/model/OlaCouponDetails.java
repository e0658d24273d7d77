/*
 * Declares no members, so a parsed reply keeps only the fields inherited from ResponseMetaOla.
 */
package com.galberix.app.model;

public class OlaCouponDetails extends ResponseMetaOla {
}
