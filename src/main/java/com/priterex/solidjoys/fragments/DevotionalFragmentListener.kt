/*
 * Callbacks through which a fragment asks its host to show or hide the toolbar.
 */
package com.priterex.solidjoys.fragments

interface DevotionalFragmentListener {
    fun showToolbar()
    fun hideToolbar()
}
