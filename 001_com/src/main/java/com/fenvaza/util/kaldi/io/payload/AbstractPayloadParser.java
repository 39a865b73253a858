/*
 * An empty base that adds nothing to PayloadParser; subclasses implement parse.
 */
package com.fenvaza.util.kaldi.io.payload;

public abstract class AbstractPayloadParser<T extends Payload> implements PayloadParser<T> {

}
