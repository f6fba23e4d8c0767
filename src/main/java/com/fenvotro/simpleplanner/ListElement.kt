package com.fenvotro.simpleplanner

/**
 * Class that represent simple element or control row
 */

class ListElement {
    var id : Long           = 0
    var title : String?     = null
    var isChecked : Boolean = false
    var description : String? = null
    var createdAt : Int     = 0
    var doneAt : Int        = 0

    companion object {
        /**
         * Marks an element that has no database row yet.
         */
        const val WRONG_ID = -1L
    }

    /**
     * Leaves id 0, null title and description, and zero dates.
     */
    constructor() {}

    /**
     * Normal class constructor that every filed should be init
     * @param id of row
     * @param title
     */
    constructor(id: Long, title: String, checked: Boolean, description: String, created_at: Int, done_at: Int)
    {
        this.id = id
        this.title = title
        this.isChecked = checked
        this.description = description
        this.createdAt = created_at
        this.doneAt = done_at
    }

    /**
     * The list shows the title; a null title becomes the text "null".
     */
    override fun toString() : String {
            return this.title.toString()
    }


}
