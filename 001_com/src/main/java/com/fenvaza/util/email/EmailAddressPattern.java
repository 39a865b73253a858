package com.fenvaza.util.email;

import com.fenvaza.businessobjects.PersonName;
import com.fenvaza.businessobjects.faces.EmailReceipient;
import com.fenvaza.util.StringUtil;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Defines an email address pattern from a regExp.
 *
 * How the pattern works:
 * 1. Pattern's groups: there's a minimum of 1 group. The second group is the nickname group.
 * 2. Matching: the input is searched for the pattern.
 * 3. Addr & nick group: if there's only 1 group in the pattern, it is the addr.
 *    Otherwise the addr group is 1st and the nickname group is 2nd, unless set explicitly.
 *
 */
public class EmailAddressPattern
{

    private Pattern pattern;

    private int addrGroup = -1;
    private int nickNameGroup = -1;

    /**
     * Every sample must fully match the pattern, otherwise construction throws. A null element in
     * samples throws NullPointerException.
     */
    public EmailAddressPattern(String pattern, String ... samples)
    {
        if (samples != null)
        {
            for (String sample : samples)
            {
                if (!sample.matches(pattern))
                {
                    throw new RuntimeException("Address pattern doesn't match sample");
                }
            }
        }
        // Samples are checked with a whole-string match, while parse() only searches for the
        // pattern within the input.
        this.pattern = Pattern.compile(pattern);
    }

    /**
     * If there are both addr & nickname groups in pattern's groups, then differentiate the group
     * to tell which is which.
     */
    public EmailAddressPattern(String pattern, String sample, int addrGroup, int nickNameGroup)
    {
        // The single sample is also validated against the pattern.
        this(pattern, sample);
        this.addrGroup = addrGroup;
        this.nickNameGroup = nickNameGroup;
    }

    private int getTargetAddrGroup()
    {
        // A negative value means unset, so the default group is used.
        if (addrGroup < 0)
        {
            return 1; // by default, email pattern matches give email address as the 1st group.
        }
        return addrGroup;
    }

    private int getTargetNickNameGroup()
    {
        if (nickNameGroup < 0)
        {
            return 2; // by default, nickname is the 2nd group.
        }
        return nickNameGroup;
    }

    /**
     * Parses the input string against the pattern set.
     */
    public EmailReceipient.Impl parse(String ss, Collection<String> unParsedList)
    {
        Matcher matcher = pattern.matcher(ss);
        if (matcher.find())
        { // need to partition the string and return it

            String nickName;
            String email;

            // With exactly one group, that group is the address and any group settings are
            // ignored. A pattern with no groups throws here.
            if (matcher.groupCount() == 1)
            {
                nickName = null;
                email = ss.substring(matcher.start(1), matcher.end(1));
            }
            else
            {
                // there's both nick and email in this group
                nickName = ss.substring(matcher.start(getTargetNickNameGroup()), matcher.end(getTargetNickNameGroup()));
                email = ss.substring(matcher.start(getTargetAddrGroup()), matcher.end(getTargetAddrGroup()));

                // Smart default: if both addr/nick group are not set, then I'll just look likely one that is
                // an email address.
                if (addrGroup < 0 && !EmailAddrUtils.doesItLookLikeEmailAddr(email) && EmailAddrUtils.doesItLookLikeEmailAddr(nickName))
                {
                    // swap them!
                    String t = email;
                    // Swaps only when the address group was not set explicitly, the address part
                    // does not look like an address, and the nickname part does.
                    email = nickName;
                    nickName = t;
                }
            }

            if (!StringUtil.getInstance().isEmpty(nickName))
            {
                nickName = PersonName.Util.stripName(nickName);
            }

            // Requires an '@' after the first character. Matches without one return null and are
            // not added to unParsedList.
            if (email.indexOf("@") > 0)
            { // it's email address, setup this recipient
                email = email.trim(); // remove blank
                try
                {
                    // Built only to validate the address. An AddressException sends the address to
                    // unParsedList instead.
                    new InternetAddress(email);
                    return new EmailReceipient.Impl(email, nickName == null ? null : nickName.trim());

                }
                catch (AddressException e)
                {
                    // an invalid address, e.g. "@@@", ignore it.
                    if (unParsedList != null)
                    {
                        unParsedList.add(email);
                    }
                }
            }
        }
        // Null means no match, no '@', or an invalid address.
        return null;
    }
}
