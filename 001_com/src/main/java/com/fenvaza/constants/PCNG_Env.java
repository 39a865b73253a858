/*
 * Holds fixed filesystem locations for a JBoss deployment directory and the web archive files
 * beneath it. Each File is built once, when the interface is initialized.
 */
package com.fenvaza.constants;

import java.io.File;

public interface PCNG_Env {

    public static final String JBOSS_DEPLOY_TOP =
        "/opt/mss-0.7-SNAPSHOT-jboss-4.2.2.GA-0810310840/server/default/deploy";

    public static final File FILE_WEB_SERVICE_WAR = new File(JBOSS_DEPLOY_TOP + "/SpeechIndexing.war");

    public static final File FILE_PCNG_WEB = new File(JBOSS_DEPLOY_TOP + "/PC-NG-AA.war");

    public static final File FILE_SearchMyMeetings_WEB = new File(JBOSS_DEPLOY_TOP + "/SearchMyMeetings.war");

    public static final File FILE_BACKEND_SERVER_WEB = new File(JBOSS_DEPLOY_TOP + "/PCNG_BackendServer.war");

}
