/*
 * Checks that Utils.checkADHasNull accepts an ad whose time list and limit type are set, and
 * rejects one with either of them null, and a null ad.
 */
package com.rd.automat.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rd.automat.AppTestRunner;
import com.rd.db.entity.ADDetail;
import com.rd.db.entity.Advertisement;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class UtilsTest {

    /** An ad the player would unbox a null from, or whose time list is missing, is rejected. */
    @Test
    public void checkADHasNullRejectsAnAdWithANullField() {
        // The null first argument does not count against the ad: with an empty time list it is
        // accepted.
        Advertisement ad = new Advertisement(null, 7L, (byte) 1, (byte) 2, "http://ad/1.jpg", 1, "",
                (byte) 0, 0, 0, "", "", null, null);
        ad.setTimeList(new ArrayList<ADDetail>());
        assertFalse(Utils.checkADHasNull(ad));

        ad.setTimeList(null);
        assertTrue(Utils.checkADHasNull(ad));
        // The list is restored so the next check fails only because of the null limit type.
        ad.setTimeList(new ArrayList<ADDetail>());
        ad.setLimitType(null);
        assertTrue(Utils.checkADHasNull(ad));
        assertTrue(Utils.checkADHasNull(null));
    }
}
