/*
 * Hosts the favorites list fragment under a toolbar titled with the view_favorites string and
 * hands the user's pick back to the screen that started it. The fragment reports a choice through
 * favoriteChosen, which puts the chosen day into the result intent under FAVORITE_KEY with
 * RESULT_OK and closes the activity, so callers must start it for a result.
 */
package com.priterex.solidjoys

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar

import com.priterex.solidjoys.fragments.FavoriteDevotionalsListFragment
import com.priterex.solidjoys.fragments.FavoriteDevotionalsListFragmentListener
import com.segment.analytics.Analytics

class FavoriteActivity : AppCompatActivity(), FavoriteDevotionalsListFragmentListener {

  private val FAVORITE_LIST_FRAGMENT = "FAVORITE_LIST_FRAGMENT"

  companion object {
    val FAVORITE_KEY = "FAVORITE_KEY"
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_favorite)
    findViewById<Toolbar>(R.id.main_toolbar).title = getString(R.string.view_favorites)
    setSupportActionBar(findViewById<Toolbar>(R.id.main_toolbar))
    supportActionBar?.setDisplayHomeAsUpEnabled(false)
    supportActionBar?.setDisplayShowHomeEnabled(false)
    // After recreation the fragment manager restores the tagged fragment itself, so adding it
    // again would stack a second list.
    if (supportFragmentManager.findFragmentByTag(FAVORITE_LIST_FRAGMENT) == null) {
      supportFragmentManager.beginTransaction()
          .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
              android.R.anim.fade_in, android.R.anim.fade_out)
          .add(R.id.fragment_content, FavoriteDevotionalsListFragment(), FAVORITE_LIST_FRAGMENT)
          .commit()
    }
  }

  override fun favoriteChosen(chosenDay: Int) {
    val intent = Intent()
    intent.putExtra(FAVORITE_KEY, chosenDay)
    setResult(Activity.RESULT_OK, intent)
    finish()
  }

  override fun onStart() {
    super.onStart()
    // Runs on every start, so returning to this screen logs another view.
    Analytics.with(this).screen("Favorites")
  }
}
