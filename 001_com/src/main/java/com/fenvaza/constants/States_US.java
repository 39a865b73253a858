/*
 * Holds a US state's code and name in private fields only.
 */
package com.fenvaza.constants;

public class States_US {
    private String stateCode;

    private String stateName;
}
