package com.galberix.app.model;

/**
 * Item type of CabProvidersListAdapter. The adapter reads no members of it.
 */
public class TaxiListInfoData {
}
