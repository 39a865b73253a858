package com.fenvaza.businessobjects;

/**
 * A technical note kept for a recording (see RecordingBO.getTechnicalNotes).
 */
public class TechnicalNoteBO extends AbstractBO {

	private static final long serialVersionUID = -2305972385306650116L;
}
