package com.fenvotro.simpleplanner

import android.widget.ListView
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun newDatabaseListsTheFourExampleTasks() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.list)
        val titles = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        // the done example goes to the bottom (done_at_bottom_switch defaults to on)
        assertEquals(listOf(R.string.task_example_2_name, R.string.task_example_3_name,
            R.string.task_example_4_name, R.string.task_example_1_name).map { activity.getString(it) }, titles)
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        assertEquals(activity.getString(R.string.task_example_2_name),
            list.getChildAt(0).findViewById<TextView>(R.id.task_title_main).text.toString())
    }
}
