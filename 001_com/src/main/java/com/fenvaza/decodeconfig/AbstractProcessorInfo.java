package com.fenvaza.decodeconfig;

import com.fenvaza.util.StringUtil;

/**
 * Basically, the configuration file decides almost everything, except ...
 * <p>
 * <li>acoustic model
 * <li>lanaguage model
 * <p>
 */
public abstract class AbstractProcessorInfo implements ProcessorInfo
{
    private static final long serialVersionUID = 6376191008740576540L;

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof ProcessorInfo)
        {
            ProcessorInfo pi = (ProcessorInfo) obj;

            // Equality follows toString(). Slashes in the am become underscores there, so ams
            // "en/us" and "en_us" compare equal when everything else matches.
            return toString().equals(pi.toString());
        }
        // not a ProcessorInfo. Fall back to the default comparison.
        return super.equals(obj);
    }

    /**
     * Given a ProcessorInfo, return how closely this config is to target
     * config.
     */
    @Override
    public EquivalentResult getEquivalentTo(ProcessorInfo pi)
    {
        // A null target or a different config file gives TOTAL_DIFFERENT before any model is
        // compared.
        if (pi == null
                || !StringUtil.getInstance().equals(getSphinxConfigFile(),
                        pi.getSphinxConfigFile()))
        {
            return EquivalentResult.TOTAL_DIFFERENT;
        }

        // a different am still shares the base configuration.
        if (!StringUtil.getInstance().isEmpty(getAcousticModelName())
                && !StringUtil.getInstance().equals(getAcousticModelName(),
                        pi.getAcousticModelName()))
        {
            // Only reached when this side names an am. An empty am here matches any am on the
            // other side.
            return EquivalentResult.SAME_BASE_CONFIG;
        }

        // a different lm still shares the base configuration.
        if (!StringUtil.getInstance().isEmpty(getLanguageModelName())
                && !StringUtil.getInstance().equals(getLanguageModelName(),
                        pi.getLanguageModelName()))
        {
            return EquivalentResult.SAME_BASE_CONFIG;
        }

        // Not symmetric: the other side may name an am or lm that this side leaves empty and still
        // be EXACT.
        return EquivalentResult.EXACT;
    }

    /**
     * To string will be used for hash keys. We don't want to put weird
     * characters in there that cause lookup problems.
     */
    @Override
    public String toString()
    {
        // e.g. engine SPHINX4, no config file, am "en/us", lm "x" gives
        // "rec_SPHINX4_configfile_default_am_en_us_lm_x". The lm is appended unchanged.
        String s = "rec_" + getTargetRecognizerEngine() + "_configfile_";
        String f = getSphinxConfigFile();
        if (StringUtil.getInstance().isEmpty(f))
            s += "default";
        else
            s += f;

        String am = getAcousticModelName();
        if (!StringUtil.getInstance().isEmpty(am))
        {
            // note, no / slashes.
            s += "_am_";
            s += am.replaceAll("/", "_");
        }

        String lm = getLanguageModelName();
        if (!StringUtil.getInstance().isEmpty(lm))
        {
            s += "_lm_" + lm;
        }
        return s;
    }

    /**
     * Hash code is consistent with equals, both based on toString().
     */
    @Override
    public int hashCode()
    {
        // Built from the same string as equals, so equal infos always hash alike.
        return toString().hashCode();
    }
}
