package com.perm.kate.api;

/** An API request built by name and parameters, run later through a_2.b(al). */
public class al {
    final String method;
    final Params params = new Params();

    public al(String method) {
        this.method = method;
    }

    public al a(String name, Object value) {
        params.put(name, value);
        return this;
    }
}
