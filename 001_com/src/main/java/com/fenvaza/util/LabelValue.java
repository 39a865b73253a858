/*
 * A serializable pair of label and value strings. Impl can trim both fields as they are set.
 */
package com.fenvaza.util;

import java.io.Serializable;

public interface LabelValue extends Serializable {
	String getLabel();
	String getValue();
	
	class Impl implements LabelValue {
		private static final long serialVersionUID = -7740579892037258689L;

		private String label;
		private String value;
		private boolean alwaysTrim;
		
		/**
		 * The no-argument form turns on trimming, while the two-string constructor leaves
		 * alwaysTrim false and stores its values unchanged.
		 */
		public Impl() {
			this(true);
		}
		public Impl(String label, String value) {
			this.label = label;
			this.value = value;
		}
		
		public Impl(boolean alwaysTrim) {
			this.alwaysTrim = alwaysTrim;
		}
		
		@Override
		public String getLabel() {
			return label;
		}
		
		public void setLabel(String label) {
			// Trimming applies only through the setters, and null passes through as null.
			if (alwaysTrim && label != null) {
				label = label.trim();
			}
			this.label = label;
		}
		
		@Override
		public String getValue() {
			return value;
		}
		
		public void setValue(String value) {
			if (alwaysTrim && value != null) {
				value = value.trim();
			}
			this.value = value;
		}	
	}
}
