/*
 * Declares a mutable person contract covering first and last name, birth date split into day,
 * month and year, gender, email and nickname. Its nested helper builds a display name from these
 * getters, falling back to the email when no usable name remains.
 */
package com.fenvaza.businessobjects.faces;

import com.fenvaza.businessobjects.PersonName;
import com.fenvaza.util.StringUtil;

public interface PersonBOFace extends EmailReceipient, PersonName.PersonName_Mutable {

    public String getFirstName();

    public void setFirstName(String firstname);

    public String getLastName();

    public void setLastName(String lastname);

    public byte getBirthDay();

    public void setBirthDay(byte birthday);

    public byte getBirthMonth();

    public void setBirthMonth(byte birthMonth);

    public short getBirthYear();

    public void setBirthYear(short birthYear);

    public byte getGender();

    public void setGender(byte gender);

    public String getEmail();

    public void setEmail(String email);

    public String getNickName();

    public void setNickName(String nickName);


    static class Util {
        /**
         * The trimmed nickname wins if StringUtil deems it non-empty; otherwise first and last
         * name are joined by one space, e.g. first "Ann" and no last name gives "Ann". A result
         * that is empty after trimming, or equals "Subscriber" ignoring case, is replaced by the
         * email, which is returned as is.
         */
        public static String getPreferredName4Display(PersonBOFace pbo) {
            StringBuffer sb = new StringBuffer();
            if (!StringUtil.getInstance().isEmpty(pbo.getNickName())) {
                sb.append(pbo.getNickName().trim());
            } else {
                if (!StringUtil.getInstance().isEmpty(pbo.getFirstName())) {
                    sb.append(pbo.getFirstName());
                }

                if (!StringUtil.getInstance().isEmpty(pbo.getLastName())) {
                    if (sb.length() != 0) {
                        sb.append(" ");
                    }
                    sb.append(pbo.getLastName());
                }
            }
            String s = sb.toString().trim();
            if ("Subscriber".equalsIgnoreCase(s) || s.length() == 0) {
                s = pbo.getEmail();
            }

            return s;
        }
    }
}
