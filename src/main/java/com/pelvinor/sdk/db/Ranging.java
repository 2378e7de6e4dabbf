package com.pelvinor.sdk.db;

/**
 * Holds one row for RangingDao, its pair in DaoSession. It has only its key.
 */
public class Ranging {

    private Long id;

    public Ranging() {
    }

    public Ranging(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

}
