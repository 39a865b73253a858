/*
 * Declares get/set pairs for a US-style postal address: two address lines, city, state and ZIP
 * code, all held as strings.
 */
package com.fenvaza.businessobjects.faces;

public interface USAddressFace {
    public String getAddressLine1();

    public void setAddressLine1(String addressLine1);

    public String getAddressLine2();

    public void setAddressLine2(String addressLine2);

    public String getCity();

    public void setCity(String city);

    public String getState();

    public void setState(String state);

    public String getZipCode();

    public void setZipCode(String zip);

}
