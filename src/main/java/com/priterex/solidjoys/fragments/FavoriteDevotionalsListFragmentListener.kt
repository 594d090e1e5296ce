/*
 * A host implements this callback to receive the chosen favorite's day of year.
 */
package com.priterex.solidjoys.fragments

interface FavoriteDevotionalsListFragmentListener {

    fun favoriteChosen(chosenDay : Int)

}
