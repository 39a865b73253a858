package com.fenvaza.resourceLocators;

import com.fenvaza.util.Visitor_WithException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Interface for visitors that allow the consumer to visit all the calculated
 * URLs to the resource.
 * 
 * */
public interface StoredFileUrlCalculator {
	/**
	 * Hands each calculated URL to callBack and returns what the visiting reports.
	 */
	boolean calculate(Visitor_WithException<URL> callBack ) throws Exception;
	
	/**
	 * Visits only the one URL given, returning the visitor's result.
	 */
	static class StoredFileUrlCalculator_URL implements StoredFileUrlCalculator {
		private URL u;
		public StoredFileUrlCalculator_URL(File f) throws MalformedURLException{
			this(f.toURI().toURL());
		}

		public StoredFileUrlCalculator_URL(URL u){
			this.u = u;
		}
		@Override
		public boolean calculate(Visitor_WithException<URL> callBack)
		throws Exception {
			return callBack.visit(this.u);
		}

	}

}
