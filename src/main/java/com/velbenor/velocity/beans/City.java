/*
 * A city record with name, commercial name and country code, ordered by its upper-cased name.
 */
package com.velbenor.velocity.beans;

import java.util.Locale;

/**
 * A city of the bike sharing service, ordered by its name.
 * 
 */
public final class City implements Comparable<City> {
    
    private String name;
    private String commercial_name;
    private String country_code;
    
    /**
     * Upper-cases with French locale rules on every call; a null name throws NullPointerException
     * here and in compareTo.
     */
    public String getName() {
        return name.toUpperCase(Locale.FRANCE);
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getCommericalName() {
        return commercial_name;
    }
    
    public void setCommericalName(String commericalName) {
        this.commercial_name = commericalName;
    }
    
    public String getCountryCode() {
        return country_code;
    }
    
    public void setCountryCode(String countryCode) {
        this.country_code = countryCode;
    }
    
    @Override
    public String toString() {
        // Uses the raw fields, so the name keeps its stored case here.
        return name + " : " + commercial_name + "[" + country_code + "]";
    }

    @Override
    public int compareTo(City another) {
        // Compares upper-cased names, so "lyon" and "Lyon" compare as equal (0).
        return this.getName().compareTo(another.getName());
    }
}
