package com.fenvaza.web.util;

import java.io.File;
import java.util.Map;

import org.apache.struts.upload.FormFile;

/**
 * A request seen as named parameters, some of which may be uploaded files.
 */
public interface HttpRequestEx
{
	public Map<String, ?> getParameters();

	public String getParameter(String name);

	public File getParamAsFile(String name);

	public FormFile getParamAsFormFile(String name);
}
