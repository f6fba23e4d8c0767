/*
 * Drives MainActivity's list on the new database's four example tasks. It checks their default
 * order, how done_at_bottom_switch and show_done_switch reorder and filter them, and how the
 * toolbar's SearchView filters by title and description, either live or on submit. It also checks
 * that Back first closes the drawer, then the search, then needs a second press to finish, and it
 * reads the adapter's private cursor field by reflection to check that replaced cursors are
 * closed.
 */
package com.fenvotro.simpleplanner

import android.database.Cursor
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class MainActivityTest : ScreenTest() {

    /**
     * n is 1-based, so example(1) is the first example's name, which is the done one, as the
     * default order shows.
     */
    private fun MainActivity.example(n: Int) = getString(
        listOf(R.string.task_example_1_name, R.string.task_example_2_name,
            R.string.task_example_3_name, R.string.task_example_4_name)[n - 1])

    private fun MainActivity.searchView() =
        findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_item_search).actionView as SearchView

    private fun MainActivity.emptyText() = findViewById<TextView>(R.id.empty)

    @Test
    fun newDatabaseListsTheFourExampleTasks() {
        val main = startMain()
        // the done example goes to the bottom (done_at_bottom_switch defaults to on)
        assertEquals(listOf(2, 3, 4, 1).map { main.example(it) }, main.titles())
        assertEquals(main.example(2), main.list.getChildAt(0).findViewById<TextView>(R.id.task_title_main).text.toString())
        assertEquals(View.INVISIBLE, main.emptyText().visibility)
    }

    @Test
    fun refreshAndDestroyCloseTheCursorsTheyLeave() {
        // This screen is built by hand rather than through launch, so it never enters the list
        // that closeScreens closes, and the test drives pause, stop and destroy itself.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().visible()
        val main = screen.get()
        val cursor = CustomAdapter::class.java.getDeclaredField("cursor").apply { isAccessible = true }
        val adapter = main.list.adapter as CustomAdapter
        val shown = cursor.get(adapter) as Cursor
        // Submitting a query makes the adapter take a new cursor, and the cursor shown before must
        // be closed by then.
        main.searchView().setQuery("a task", true)
        assertTrue(shown.isClosed)
        // This is the cursor the search left in place, which only destroy can close.
        val last = cursor.get(adapter) as Cursor
        screen.pause().stop().destroy()
        assertTrue(last.isClosed)
    }

    @Test
    fun listOrderAndDoneFilterFollowTheSettings() {
        setPref("done_at_bottom_switch", false)
        // With done_at_bottom_switch off, the done example keeps its place, giving the order 1 to
        // 4; each startMain is a new screen that sees the preference just written.
        assertEquals(listOf(1, 2, 3, 4).map { startMain().example(it) }, startMain().titles())
        setPref("show_done_switch", false)
        assertEquals(listOf(2, 3, 4).map { startMain().example(it) }, startMain().titles())
    }

    @Test
    fun searchFiltersLiveAndClosingListsAll() {
        val main = startMain()
        val search = main.searchView()
        search.isIconified = false
        search.setQuery("Tick the box", false)  // a description of example 3
        assertEquals(listOf(main.example(3)), main.titles())
        search.setQuery("no such task", false)
        assertEquals(emptyList<String>(), main.titles())
        assertEquals(View.VISIBLE, main.emptyText().visibility)
        assertEquals(main.getString(R.string.no_task_items_search), main.emptyText().text.toString())
        search.setQuery("", false)
        search.isIconified = true
        // Emptying the query and collapsing the view lists all four rows again.
        assertEquals(4, main.titles().size)
    }

    @Test
    fun searchRulesFollowTheSettings() {
        setPref("live_search_switch", false)
        setPref("description_search_switch", false)
        val main = startMain()
        val search = main.searchView()
        search.isIconified = false
        search.setQuery("a task", false)
        assertEquals(4, main.titles().size)  // nothing until submit
        search.setQuery("a task", true)
        // With description_search_switch off, only titles are searched, and only examples 2 to 4
        // contain the phrase.
        assertEquals(listOf(2, 3, 4).map { main.example(it) }, main.titles())
        search.setQuery("Tick the box", true)  // only in a description
        assertEquals(emptyList<String>(), main.titles())

        setPref("description_search_switch", true)
        // These changes reach the running screen: the next search already follows them without a
        // restart.
        setPref("show_done_switch", false)
        search.setQuery("Simple Planner", true)  // only in example 1, which is done
        assertEquals(emptyList<String>(), main.titles())
        search.setQuery("", false)
        search.isIconified = true  // the close button
        // Closing the search lists the tasks again, but show_done_switch still hides the done
        // example, leaving 3.
        assertEquals(3, main.titles().size)
    }

    @Test
    fun backClosesDrawerThenSearchThenAsksTwice() {
        val main = startMain()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.openDrawer(GravityCompat.START, false)
        val states = ArrayList<Int>()
        drawer.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerStateChanged(newState: Int) { states += newState }
        })
        // With the drawer open, Back only starts closing it and shows no toast.
        main.onBackPressed()
        assertEquals(listOf(DrawerLayout.STATE_SETTLING), states)  // sliding shut
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        drawer.closeDrawer(GravityCompat.START, false)  // the slide's end: here animations don't run
        main.searchView().isIconified = false
        main.onBackPressed()
        assertTrue(main.searchView().isIconified)
        // With nothing left to close, the first Back shows the back_pressed toast and keeps the
        // screen, and the second press finishes it.
        main.onBackPressed()
        assertEquals(main.getString(R.string.back_pressed), ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
