/*
 * Empty class that declares no fields or methods.
 */
package com.galberix.app.model;

public class CabFare {
}
