/*
 * Adds no fields or methods; a reply parsed into it carries only what ResponseMetaOye declares.
 */
package com.galberix.app.model;

public class UpdateNotificationStatusModel extends ResponseMetaOye {
}
