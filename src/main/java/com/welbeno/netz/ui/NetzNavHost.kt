/*
 * Hosts the app's screen graph, which starts at the main route. Screens move forward by navigating
 * to route strings from NetzRoutes and go back by popping the back stack. Theme mode and the
 * dynamic-color flag come in from the caller and reach only the settings screen. Changes made
 * there go back out through the callbacks rather than being held here.
 */
package com.welbeno.netz.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.welbeno.netz.ui.legal.LegalDetailScreen
import com.welbeno.netz.ui.legal.LegalScreen
import com.welbeno.netz.ui.main.MainRoute
import com.welbeno.netz.ui.settings.SettingsScreen
import com.welbeno.netz.ui.theme.ThemeMode

/**
 * 应用导航宿主：
 * - `main` —— 应用主界面（[MainRoute]）
 * - `settings` —— 设置页（外观/主题色、政策法规入口）
 * - `legal` —— 政策法规页
 * - `legal/{doc}` —— 单篇法律文档
 */
@Composable
fun NetzNavHost(
    themeMode: ThemeMode,
    onThemeSelected: (ThemeMode) -> Unit,
    dynamicColorEnabled: Boolean,
    onDynamicColorChanged: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    navController: NavHostController = rememberNavController(),
) {
    // The default controller is remembered across recompositions, and a caller can pass its own
    // controller to drive navigation from outside.
    NavHost(
        navController = navController,
        startDestination = NetzRoutes.MAIN,
        modifier = modifier,
    ) {
        composable(NetzRoutes.MAIN) {
            MainRoute(
                onOpenSettings = { navController.navigate(NetzRoutes.SETTINGS) },
            )
        }

        composable(NetzRoutes.SETTINGS) {
            SettingsScreen(
                currentTheme = themeMode,
                onThemeSelected = onThemeSelected,
                dynamicColorEnabled = dynamicColorEnabled,
                onDynamicColorChanged = onDynamicColorChanged,
                onOpenLegal = { navController.navigate(NetzRoutes.LEGAL) },
                onBack = { navController.popBackStack() },
            )
        }

        // Only the chosen document's name goes into the detail route through
        // NetzRoutes.legalDetail, so the detail screen gets a string, not the object.
        composable(NetzRoutes.LEGAL) {
            LegalScreen(
                onOpenDoc = { doc -> navController.navigate(NetzRoutes.legalDetail(doc.name)) },
                onBack = { navController.popBackStack() },
            )
        }

        // The "doc" argument name must match the placeholder in LEGAL_DETAIL, or the lookup below
        // finds nothing.
        composable(
            route = NetzRoutes.LEGAL_DETAIL,
            arguments = listOf(navArgument("doc") { type = NavType.StringType }),
        ) { backStackEntry ->
            val doc = backStackEntry.arguments?.getString("doc").orEmpty()
            // If the argument is missing, orEmpty turns it into an empty string, so docName is
            // never null.
            LegalDetailScreen(
                docName = doc,
                onBack = { navController.popBackStack() },
            )
        }
    }
}
