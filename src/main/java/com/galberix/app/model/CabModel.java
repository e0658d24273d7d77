/*
 * Holds three model objects side by side with plain getters and setters; each field starts null
 * and nothing checks it.
 */
package com.galberix.app.model;

public class CabModel {
	TFS tfs;
	Meru meru;
	Ola ola;

	public TFS getTfs() {
		return tfs;
	}

	public void setTfs(TFS tfs) {
		this.tfs = tfs;
	}

	public Meru getMeru() {
		return meru;
	}

	public void setMeru(Meru meru) {
		this.meru = meru;
	}

	public Ola getOla() {
		return ola;
	}

	public void setOla(Ola ola) {
		this.ola = ola;
	}

}
