package com.galberix.app.model;

/**
 * Declares no fields of its own. The response carries only what ResponseMetaOye declares.
 */
public class GCMTokenRegistrationModel extends ResponseMetaOye {
}
