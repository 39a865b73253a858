package com.fenvaza.decodeconfig;

import com.fenvaza.constants.RecognizerEngine;
import com.fenvaza.util.CallBack;

import edu.cmu.sphinx.util.props.ConfigurationManager;

import java.io.Serializable;
import java.net.URL;
import java.util.Locale;

/**
 * Describes how an audio is processed: the decoding config file, acoustic
 * model, language model and target recognizer engine of a decoding profile.
 */
public interface ProcessorInfo extends Serializable
{
    /**
     * Interface fields are implicitly public, static and final.
     */
    static final String FILE_MLLR_MATRIX  = "mllr_matrix";
    static final String FILE_MLLR_CODEBOOK = "mllr_codebook";

    /**
     * @return location of the decoding config file.
     */
    String getSphinxConfigFile();

    /**
     * Acoustic model name.
     */
    String getAcousticModelName();

    /**
     * Language model name.
     */
    String getLanguageModelName();

    /**
     * Recognizer engine this processor info is targeting.
     */
    RecognizerEngine getTargetRecognizerEngine();

    /**
     * @return config name of this decoding profile.
     */
    String getConfigName();

    /**
     * @return description about this config.
     */
    String getConfigDescription();

    /**
     * May throw. loadDictionary passes the result straight to SupportedASRWords.
     */
    Locale getLocale() throws Exception;

    /**
     * @return the sample rate this config is intended for.
     * @throws Exception
     */
    float getIntendedSampleRate() throws Exception;

    /**
     * In AbstractProcessorInfo only this side's am and lm are compared. So a.getEquivalentTo(b)
     * can be EXACT while b.getEquivalentTo(a) is SAME_BASE_CONFIG.
     */
    EquivalentResult getEquivalentTo(ProcessorInfo pi);

    /**
     * Adding additional config before confuration manager kicks in.
     * 
     * @param cm
     */
    void config(ConfigurationManager cm) throws Exception;
    
    /**
     * Extra handling after the configuration manager is set up.
     * 
     * @param cm
     * @param audioFileInput
     * @return
     * @throws Exception
     */
    boolean postConfig(ConfigurationManager cm, CallBack<URL> audioFileInput) throws Exception;

}
