/*
 * Adds to DataProvider a way to open the payload's raw bytes.
 */
package com.fenvaza.util.kaldi.io.payload;

import com.fenvaza.util.io.DataProvider;

import java.io.InputStream;

public interface Payload extends DataProvider {

  InputStream openRawStream() throws Exception;
}
