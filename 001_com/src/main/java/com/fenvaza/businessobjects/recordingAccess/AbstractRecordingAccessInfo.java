/*
 * Produces the localized explanation by handing the shared current locale to the subclass's
 * locale-specific explanation method.
 */
package com.fenvaza.businessobjects.recordingAccess;

import java.util.Locale;

public abstract class AbstractRecordingAccessInfo
    implements RecordingAccessInfo {

    public String getLocalizedExplanation() {
        return getExplanation(RecordingAccessInfo.Util.getCurrentLocale());
    }

    protected abstract String getExplanation(Locale curLocale);
}
