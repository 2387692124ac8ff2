package com.ixdaria.mobilestorm.util;

/**
 * A GL texture name (0 until TextureLoader has uploaded it) with a description for logs.
 */
public class Texture {
    private volatile int id;
    private String desc;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    @Override
    public String toString() {
        return "Texture(desc=" + desc + ", id=" + id + ")";
    }
}
