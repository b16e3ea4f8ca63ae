/*
 * Mutable record of a code, label and note plus two optional Boolean flags, filled through the
 * constructors or the setters.
 */
package com.gardezo.taxiplex.drivers.objects;

public class Notification2 {

	private String code, label, note;

	private Boolean active, flagged;

	/**
	 * Leaves flagged explicitly null; the five-argument constructor is the one that sets it.
	 */
	public Notification2(String code, String label, Boolean active,
			String note) {

		setCode(code);
		setLabel(label);
		setActive(active);
		setNote(note);
		setFlagged(null);
	}

	public Notification2(String code, String label, Boolean active,
			String note, Boolean flagged) {

		setCode(code);
		setLabel(label);
		setActive(active);
		setNote(note);
		setFlagged(flagged);
	}

	public Notification2() {

	}

	public String getNote() {
		return note;
	}

	/**
	 * A null active value reads as false, unlike getFlagged, which hands back the raw Boolean and
	 * may return null.
	 */
	public boolean isActive() {
		
		return active == null? false : active;
	}

	public Boolean getFlagged() {
		return flagged;
	}

	public String getLabel() {
		return label;
	}

	public String getCode() {
		return code;
	}
	
	public void setNote(String _note) {
		note = _note;
	}
	
	public void setActive(Boolean _active) {
		active = _active;
	}
	
	public void setFlagged(Boolean _flagged) {
		flagged = _flagged;
	}
	
	public void setLabel(String _label) {
		label = _label;
	}
	
	public void setCode(String _code) {
		code = _code;
	}
}
