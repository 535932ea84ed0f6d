// Stand-in for the platform's string utilities (kd.bos).
package kd.bos.dataentity.utils;

import java.util.Objects;

public class StringUtils {

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }
}
