/*
 * Checks the Fire TV recommendation notifications through Robolectric's shadow NotificationManager
 * after startApp launches the app. It waits until every posted notification is a recommendation
 * for a title of the current on-demand source. It then switches the source on the MainViewModel
 * held by app.get() and waits again. Finally it sends the first notification's content intent back
 * to the app and expects that title's page.
 */
package com.garnoza.shervintv.recommendations

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.garnoza.shervintv.MainViewModel
import com.garnoza.shervintv.data.OnDemandProvider
import com.garnoza.shervintv.update.shows
import com.garnoza.shervintv.update.startApp
import com.garnoza.shervintv.update.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
class RecommendationsTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val notifications = shadowOf(ApplicationProvider.getApplicationContext<Context>().getSystemService(NotificationManager::class.java))

    /**
     * Reads the content id from the intent saved behind the notification's PendingIntent.
     */
    private fun Notification.contentId() = shadowOf(contentIntent).savedIntent.getStringExtra(FireTvRecommendations.EXTRA_CONTENT_ID)

    @Test
    fun recommendationsFollowTheOnDemandSourceAndOpenTheirTitle() {
        val app = startApp()
        val viewModel = ViewModelProvider(app.get())[MainViewModel::class.java]
        // True once every posted recommendation is a title of this source, under its own title.
        fun postedFrom(provider: OnDemandProvider) = notifications.allNotifications.isNotEmpty() &&
            notifications.allNotifications.all { posted ->
                val item = viewModel.items.value.find { it.id == posted.contentId() }
                item?.providerId == provider.id && posted.category == Notification.CATEGORY_RECOMMENDATION &&
                    posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString() == item.title
            }
        val chosen = viewModel.selectedProvider.value
        rule.waitFor { postedFrom(chosen) }
        // Any other entry works, and postedFrom then requires that none of the first source's
        // notifications remain.
        val other = OnDemandProvider.entries.first { it != chosen }
        viewModel.selectProvider(other)
        rule.waitFor { postedFrom(other) }
        assertTrue(notifications.allNotifications.size <= 10)

        val posted = notifications.allNotifications.first()
        // The saved intent is delivered as a new intent. The selection must become the
        // notification's content id, with its title on screen.
        app.newIntent(shadowOf(posted.contentIntent).savedIntent)
        rule.waitFor { viewModel.selected.value != null && rule.shows("بستن") }
        assertEquals(posted.contentId(), viewModel.selected.value?.id)
        assertTrue(rule.shows(posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString()))
    }
}
