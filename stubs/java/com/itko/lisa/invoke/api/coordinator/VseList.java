package com.itko.lisa.invoke.api.coordinator;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the registry server's VseList API type (the server's own is not published): the
 * VSEs of one registry.
 */
public class VseList {

    private final List<Vse> vse = new ArrayList<>();

    public List<Vse> getVse() {
        return vse;
    }
}
