/*
 * Shared Compose building blocks for the app's screens: a top bar with a back button, a themed
 * switch, a floating pill-shaped tab bar for the home screen, and list rows for settings pages.
 * Colors are read from ThemeColors getters each time a component composes. The tab bar reads
 * LocalSectionState, which a provider higher in the tree may set, to decide whether a third tab
 * sits between the home and settings tabs. ClickableRow and SwitchRow wrap SettingsRow in a
 * container modifier, and SettingsRow draws IconBadge, the text column and optional trailing
 * content.
 */
package app.dodo.dalnetro.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.text.font.FontWeight
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.geo.SettingsIcons

/**
 * The default is null, so without a provider HomeHeaderCard shows only two tabs. Because this
 * local is static, providing a new value recomposes the whole provided subtree rather than only
 * the readers.
 */
val LocalSectionState = staticCompositionLocalOf<SectionState?> { null }

/**
 * A third tab of the floating tab bar: its content draws the tab in the bar's RowScope (null
 * leaves two tabs), selected marks it as the current one, accentColor tints the selection.
 */
class SectionState(val content: (@Composable RowScope.() -> Unit)?, val selected: Boolean, val accentColor: Color)

/** True while the content is shown inside the bottom navigation (TV rail or modal sheet). */
val visibleLocal = staticCompositionLocalOf { false }

@Composable
fun TopBar(title: String, onBack: () -> Unit) {
    val inBottomNav = visibleLocal.current
    Column(
        modifier = Modifier.fillMaxWidth()
                .background(ThemeColors.getPrimaryColor())
                .statusBarsPadding()
    ) {
        Box(
            modifier = Modifier.fillMaxWidth().height(56.dp)
        ) {
            // The 24dp corner on a 48dp box makes a circular touch target. The clip comes before
            // clickable so the press ripple stays round.
            Box(
                modifier = Modifier.padding(start = 4.dp).size(48.dp)
                    .align(Alignment.CenterStart)
                    .clip(RoundedCornerShape(24.dp))
                    .then(if (inBottomNav) Modifier.focusProperties { } else Modifier)
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    null,
                    tint = ThemeColors.getBackgroundColor()
                )
            }
            // The 60dp horizontal padding clears the 4dp plus 48dp back button on the left and
            // mirrors it on the right, which keeps the title centered. Long titles are cut with an
            // ellipsis on one line.
            Text(
                text = title,
                color = ThemeColors.getBackgroundColor(), fontSize = 18.sp, fontWeight = FontWeight.Bold,
                letterSpacing = 0.2.sp,
                modifier = Modifier.align(Alignment.Center).padding(horizontal = 60.dp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        Box(
            modifier = Modifier.fillMaxWidth().height(1.dp).background(ThemeColors.getDividerColor())
        )
    }
}

/**
 * When the switch is disabled, its tracks reuse the checked and unchecked track colors at 12%
 * alpha instead of separate disabled colors.
 */
@Composable fun EnabledSwitch(checked:Boolean,enabled:Boolean=true,onCheckedChange:(Boolean)->Unit) {
    Switch(checked, onCheckedChange,enabled=enabled, colors=SwitchDefaults.colors(checkedThumbColor=ThemeColors.getPrimaryColor(),checkedTrackColor=ThemeColors.getBackgroundColor(),checkedBorderColor=Color.Transparent,uncheckedThumbColor=ThemeColors.getSecondaryColor(),uncheckedTrackColor=ThemeColors.getPressedColor(),uncheckedBorderColor=ThemeColors.getBackgroundColor(),disabledCheckedTrackColor=ThemeColors.getBackgroundColor().copy(alpha=0.12f),disabledUncheckedTrackColor=ThemeColors.getPressedColor().copy(alpha=0.12f)))
}

@Composable fun HomeHeaderCard(companyName:String,userName:String,driverActive:Boolean,onHome:()->Unit,onSettings:()->Unit,modifier:Modifier) {
    val density=LocalDensity.current
    // The navigation-bar inset is converted from pixels to dp. The bottom padding is the larger of
    // this inset and 8dp, so a 24dp gesture bar gives 24dp and no bar gives 8dp.
    val bottomInset=with(density){WindowInsets.navigationBars.getBottom(density).toDp()}
    val shape=RoundedCornerShape(27.dp)
    val sectionState=LocalSectionState.current
    // A section state only adds a tab when it supplies content. A state with null content still
    // provides accentColor (read below) but leaves two tabs.
    val extraTab=if(sectionState!=null&&sectionState.content!=null)sectionState else null
    val tabCount=if(extraTab==null)2 else 3
    // Without driverActive the last tab is selected; otherwise the extra tab when it is marked selected, else the first one
    val selectedIndex=if(!driverActive)tabCount-1 else if(extraTab!=null&&extraTab.selected)1 else 0
    val accentColor=sectionState?.accentColor?:ThemeColors.getAccentColor()
    val shadowColor=Color.Black.copy(alpha=if(ThemeColors.isDark())0.18f else 0.08f)
    val borderColor=if(ThemeColors.isDark())Color.White.copy(alpha=0.1f) else Color.Black.copy(alpha=0.06f)
    // The shadow is applied before the clip so the clip does not cut it away. Widths 174dp and
    // 252dp minus 3dp inner padding on each side leave 168dp and 246dp, which is 84dp or 82dp per
    // tab.
    Box(modifier=modifier.padding(bottom=maxOf(bottomInset,8.dp)).width(if(extraTab==null)174.dp else 252.dp).height(54.dp).shadow(18.dp,shape,ambientColor=shadowColor,spotColor=shadowColor).clip(shape).background(Color(if(ThemeColors.isDark())0xF21C1C1E else 0xF2F5F5F7)).border(0.7.dp,borderColor,shape).padding(3.dp)) {
        BoxWithConstraints(modifier=Modifier.fillMaxWidth().fillMaxHeight()){
            // The indicator is drawn before the Row so it sits behind the tabs. With three tabs in
            // 246dp, each tab is 82dp, so selectedIndex 2 shifts the indicator by 164dp.
            val tabWidth=maxWidth/tabCount
            Box(modifier=Modifier.offset(x=tabWidth*selectedIndex).width(tabWidth).fillMaxHeight().clip(RoundedCornerShape(24.dp)).background(accentColor.copy(alpha=0.12f)))
            Row(modifier=Modifier.fillMaxWidth().fillMaxHeight(),verticalAlignment=Alignment.CenterVertically){
                TabItem(Icons.Filled.Home,companyName,selectedIndex==0,accentColor,onHome)
                // The extra content runs in this RowScope and must draw its own middle tab. Giving
                // it weight like TabItem keeps it aligned with the indicator's equal slots.
                extraTab?.content?.invoke(this)
                TabItem(Icons.Filled.Settings,userName,selectedIndex==tabCount-1,accentColor,onSettings)}}}}

/**
 * Draws a 40dp rounded square with a 20dp icon centered inside, with a fill and an outline taken
 * from the theme.
 */
@Composable fun IconBadge(icon:ImageVector,tint:Color=ThemeColors.getBackgroundColor()) {
    Box(Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(ThemeColors.getHoveredColor()).border(2.dp,ThemeColors.getOutlineColor(),RoundedCornerShape(12.dp)),contentAlignment=Alignment.Center){Icon(icon,null,Modifier.size(20.dp),tint)}}

/**
 * Trailing content follows this order: rightContent if given, otherwise a chevron-style icon when
 * the row is clickable, otherwise nothing. The minimum height grows from 56dp to 72dp when a
 * non-empty subtitle is shown.
 */
@Composable fun SettingsRow(icon:ImageVector,title:String,subtitle:String?=null,iconTextColor:Color=ThemeColors.getBackgroundColor(),iconBgColor:Color=ThemeColors.getBackgroundColor(),rightContent:(@Composable ()->Unit)?=null,onClick:(()->Unit)?=null) {
    // The clickable modifier comes before the padding, so the padded area is tappable too.
    Row(modifier=Modifier.fillMaxWidth().then(if(onClick!=null)Modifier.clickable(onClick=onClick)else Modifier).padding(horizontal=16.dp,vertical=6.dp).heightIn(min=if(subtitle.isNullOrEmpty())56.dp else 72.dp),verticalAlignment=Alignment.CenterVertically){
        IconBadge(icon)
        Column(modifier=Modifier.weight(1f).padding(horizontal=16.dp,vertical=8.dp)){
            Text(title,color=iconTextColor, fontSize=15.sp,fontWeight=FontWeight.Bold)
            if(!subtitle.isNullOrEmpty())Text(subtitle,color= ThemeColors.getTextColor(), fontSize=13.sp,lineHeight=17.5.sp)
        }
        when {
            rightContent!=null->rightContent()
            onClick!=null->Icon(SettingsIcons.trailingIcon(),null,Modifier.size(16.dp),tint= ThemeColors.getTextColor())}}}

/**
 * Wraps a tappable SettingsRow in the shared row container, so the row shows the trailing icon.
 */
@Composable fun ClickableRow(icon:ImageVector,title:String,subtitle:String?,onClick:()->Unit) {
    Box(modifier=SettingsComposables.cardModifier(Modifier.fillMaxWidth(),0.dp)){SettingsRow(icon=icon,title=title,subtitle=subtitle,onClick=onClick)}}

@Composable fun SwitchRow(icon:ImageVector,title:String,subtitle:String,checked:Boolean,enabled:Boolean=true,onChange:(Boolean)->Unit) {
    Box(modifier=SettingsComposables.cardModifier(Modifier.fillMaxWidth(),0.dp)){
        SwitchRowContent(icon,title,subtitle,checked,enabled,onChange)}}

/**
 * No onClick is passed, so the row itself is not tappable and only the switch toggles. Because
 * rightContent is set, no chevron is drawn.
 */
@Composable fun SwitchRowContent(icon:ImageVector,title:String,subtitle:String,checked:Boolean,enabled:Boolean,onChange:(Boolean)->Unit) {
    SettingsRow(icon,title,subtitle,rightContent={EnabledSwitch(checked,enabled,onChange)})
}

@Composable fun SectionHeader(title:String) {
    Text(title,color= ThemeColors.getTextColor(), fontSize=13.sp,fontWeight=FontWeight.Bold,modifier=Modifier.padding(start=4.dp,end=4.dp,bottom=8.dp),letterSpacing=0.2.sp)}

/**
 * The 72dp start indent equals 16dp row padding plus the 40dp badge plus 16dp text padding. This
 * lines the 0.6dp divider up with the start of the row text.
 */
@Composable fun PlaceholderBar() {
    Box(modifier=Modifier.fillMaxWidth().padding(start=72.dp).height(0.6.dp).background(ThemeColors.getDividerColor()))
}

/**
 * weight(1f) splits the row equally, which matches the maxWidth/tabCount slots the indicator uses.
 * Clicks have no ripple (indication is null), so selection shows only through the indicator and a
 * color change animated over 220ms. The remembered interaction source is kept across
 * recompositions.
 */
@Composable fun RowScope.TabItem(icon:ImageVector,label:String,selected:Boolean,activeColor:Color,onClick:()->Unit) {
    val c by animateColorAsState(if(selected)activeColor else ThemeColors.GrayColor, tween(220),"tabColor")
    Column(modifier=Modifier.weight(1f).fillMaxHeight().clickable(indication=null,interactionSource=remember{MutableInteractionSource()},onClick=onClick),horizontalAlignment=Alignment.CenterHorizontally,verticalArrangement=Arrangement.Center){
        Icon(icon,null,Modifier.size(21.dp),c)
        Spacer(Modifier.height(1.dp))
        Text(label,color=c,fontSize=10.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,lineHeight=11.sp,maxLines=1)
    }}
