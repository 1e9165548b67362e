/*
 * Shows whether the winter and summer season modes are on, using bleSetNormalBean, and decides
 * what a tap on each season row does. A tap either opens SettingSeasonSetActivity for that season
 * or shows a hint toast while the other season is on. Both rows reuse one item layout, so their
 * inner text views are found through the row view. refreshState runs from sonActivityOnResume, so
 * the state text, colours and click listeners are rebuilt on every resume. If bleSetNormalBean is
 * null, no state is shown and no click listener is set.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting.season

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseReceiveSettingActivity
import com.example.feng.ktcurtainscontroller.remote.Contact
import org.jetbrains.anko.startActivity

class SettingSeasonSwitchActivity : BaseReceiveSettingActivity(){
    companion object {
        /**
         * These values travel as the "seasonType" extra, and SettingSeasonTimeSetActivity reads
         * them back. When the extra is missing, that screen falls back to SUMMER_TYPE.
         */
        val SUMMER_TYPE = 0
        val WINTER_TYPE = 1
    }

    /**
     * Both rows hold a view with the id tvSettingState, so the lookup starts from the row to get
     * that row's own copy. The lazy delegate delays the lookup until first access, after the
     * layout is set.
     */
    val tvWinterState:TextView by lazy { findViewById<View>(R.id.rlWinter).findViewById<TextView>(app.Smartblind.R.id.tvSettingState) }
    val tvSummerState:TextView by lazy { findViewById<View>(R.id.rlSummer).findViewById<TextView>(app.Smartblind.R.id.tvSettingState) }

    override fun initView() {
        super.initView()
        // Only the row labels are set here; the on/off text is filled in by refreshState.
        findViewById<View>(R.id.rlWinter).findViewById<TextView>(app.Smartblind.R.id.tvItemName).text = getString(R.string.winter)
        findViewById<View>(R.id.rlSummer).findViewById<TextView>(app.Smartblind.R.id.tvItemName).text = getString(R.string.summer)
    }
    override fun sonActivityOnResume() {
        super.sonActivityOnResume()
        refreshState()
    }

    override fun initToolbar() {
        super.initToolbar()
        // This screen has no right-hand toolbar action, so both right-hand views are hidden.
        findViewById<ImageView>(R.id.ivRight).visibility = View.GONE
        findViewById<TextView>(R.id.tvRight).visibility = View.GONE
    }

    private fun refreshState(){
        // Each row gets a text and colour pair: on shows isOpen in textContentColor, and off shows
        // isClose in notSelectColor.
        bleSetNormalBean?.apply { tvWinterState.text = if (winterSeasonState) getString(R.string.isOpen) else getString(R.string.isClose)}
        bleSetNormalBean?.apply { tvWinterState.setTextColor(if (winterSeasonState) ContextCompat.getColor(this@SettingSeasonSwitchActivity,R.color.textContentColor) else ContextCompat.getColor(this@SettingSeasonSwitchActivity,R.color.notSelectColor)) }
        bleSetNormalBean?.apply { tvSummerState.text = if (summerSeasonState) getString(R.string.isOpen) else getString(R.string.isClose)}
        bleSetNormalBean?.apply { tvSummerState.setTextColor(if (summerSeasonState) ContextCompat.getColor(this@SettingSeasonSwitchActivity,R.color.textContentColor) else ContextCompat.getColor(this@SettingSeasonSwitchActivity,R.color.notSelectColor)) }

        // Only one season mode may be enabled; while the other is on, show a hint instead of opening the settings
        bleSetNormalBean?.apply {
            // For example, with summer on and winter off, tapping winter shows seasonHintSummer,
            // and tapping summer opens the set screen with SUMMER_TYPE. With both off, both rows
            // open their set screen. Listeners are replaced on each refresh, so they follow the
            // latest state.
            if (summerSeasonState){
                findViewById<View>(R.id.rlWinter).setOnClickListener {
                    Toast.makeText(this@SettingSeasonSwitchActivity,getString(R.string.seasonHintSummer),Toast.LENGTH_SHORT).show()
                }
            }else{
                findViewById<View>(R.id.rlWinter).setOnClickListener {
                    // The screen title goes along as "lastActivity", together with the season
                    // type, the bean and the season command head type.
                    startActivity<SettingSeasonSetActivity>("lastActivity" to findViewById<TextView>(R.id.tvTitle).text.toString(),
                            "seasonType" to WINTER_TYPE,
                            "bleSetNormalBean" to bleSetNormalBean,
                            "activitySetType" to Contact.command_Head_Type_Season)
                }
            }

            if (winterSeasonState){
                findViewById<View>(R.id.rlSummer).setOnClickListener {
                    Toast.makeText(this@SettingSeasonSwitchActivity,getString(R.string.seasonHintWinter),Toast.LENGTH_SHORT).show()
                }
            }else{
                findViewById<View>(R.id.rlSummer).setOnClickListener {
                    startActivity<SettingSeasonSetActivity>("lastActivity" to findViewById<TextView>(R.id.tvTitle).text.toString(),
                            "seasonType" to SUMMER_TYPE,
                            "bleSetNormalBean" to bleSetNormalBean,
                            "activitySetType" to Contact.command_Head_Type_Season)
                }
            }
        }
    }
    /**
     * Supplies this screen's layout to the base class.
     */
    override fun getSetLayoutId(): Int {
        return R.layout.activity_season_setting
    }
}
