/*
 * Serializable record of a permission name and whether it was granted; the no-argument constructor
 * leaves both fields null, and the factory just calls the two-argument constructor.
 */
package com.valdedex.emitter;

import java.io.Serializable;

public class R1SocialPermission implements Serializable {

    public String name;
    public Boolean granted;

    public R1SocialPermission() {
    }

    public R1SocialPermission(String permission, boolean granted) {
        this.name = permission;
        this.granted = granted;
    }

    public static R1SocialPermission createPermission(String permission, boolean granted) {
        return new R1SocialPermission(permission, granted);
    }
}
