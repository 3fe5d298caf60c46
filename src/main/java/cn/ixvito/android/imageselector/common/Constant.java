package cn.ixvito.android.imageselector.common;

import java.util.ArrayList;
import java.util.List;

public class Constant {
    /**
     * Paths ticked in the picker, in the order they were ticked. They stay here after the picker
     * closes, so with rememberSelected the next opening starts with them ticked; callers clear it
     * to start afresh.
     */
    public static final List<String> imageList = new ArrayList<>();
}
