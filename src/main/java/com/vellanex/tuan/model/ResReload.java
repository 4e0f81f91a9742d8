/*
 * Plain holder for one string field, data, with getter and setter.
 */
package com.vellanex.tuan.model;

public class ResReload {

    private String data;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
