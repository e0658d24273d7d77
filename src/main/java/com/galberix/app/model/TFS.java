package com.galberix.app.model;

/**
 * The TFS entry of CabModel. No member of it is read.
 */
public class TFS {
}
