package me.mitador.circularslider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The slider reads its attributes through the hand-written R: its ids must be those of the linked resource table. */
@RunWith(RobolectricTestRunner.class)
public class LinkedIdsTest {
    @Test
    public void handWrittenIdsMatchTheLinkedTable() {
        assertArrayEquals(uk.co.norbenex.me_at.R.styleable.CircularSlider, R.styleable.CircularSlider);
        assertEquals(uk.co.norbenex.me_at.R.attr.thumb_size, R.attr.thumb_size);
        assertEquals(uk.co.norbenex.R.id.circular, R.id.circular);
        assertEquals(uk.co.norbenex.me_at.R.layout.demo_slider, R.layout.demo_slider);
        assertEquals(uk.co.norbenex.me_at.R.string.app_name, R.string.app_name);
    }
}
