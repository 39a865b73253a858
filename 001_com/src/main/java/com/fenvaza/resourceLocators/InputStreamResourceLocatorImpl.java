/*
 * Opens a locator's URL as a stream. If opening fails and the URL is https, the whole resource is
 * fetched with QuavibexServerCommunicator.readAll and served from memory. Whichever stream is
 * returned is first registered with the thread-local closer from ThreadLocalBase.
 */
package com.fenvaza.resourceLocators;

import com.fenvaza.batch.downloader.QuavibexServerCommunicator;
import com.fenvaza.util.ThreadLocalBase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class InputStreamResourceLocatorImpl extends AbstractResourceLocator implements InputStreamResourceLocator {

    private static final long serialVersionUID = -7493416121488082480L;


    public InputStreamResourceLocatorImpl(String relativePath, URL fullUniversalPath) throws IOException {
        super(relativePath, fullUniversalPath);
    }

    @Override
    protected InputStream open(URL u) throws Exception {
        InputStream in;
        try {
            in = u.openStream();
        } catch (Exception e) {
            // Failures on any protocol other than https are rethrown unchanged.
            if (!"https".equals(u.getProtocol())) {
                throw e;
            }
            byte[] bb = QuavibexServerCommunicator.readAll(u.toString());
            in = new ByteArrayInputStream(bb);
        }
        ThreadLocalBase.getThreadLocalCloser().add(in);
        return in;
    }

    public String getResourceId() {
        return getDescriptiveFileName();
    }
}
