package com.m404.app

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.m404.app.config.UIConfig
import com.m404.app.crop.CropActivity
import com.m404.app.crop.CropConfig
import com.m404.app.security.AccountManager
import com.m404.app.security.PinManager
import com.m404.app.ui.bottomnav.BottomNavBar
import com.m404.app.ui.error.ConnectionErrorScreen
import com.m404.app.ui.pin.PinScreen
import com.m404.app.ui.sidebar.AccountSwitcherSheet
import com.m404.app.ui.sidebar.TwoFaState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    // Nav-graph entries whose screens are not in the build yet: each moves into MainActivity.kt
    // with its area.
                                    composable(
                                        "thread/{id}/gallery",
                                        arguments = listOf(navArgument("id") { type = NavType.StringType })
                                    ) { entry ->
                                        ThreadGalleryScreen(entry.arguments?.getString("id").orEmpty(), navController)
                                    }
                                    composable("vendor/accounting") { VendorAccountingScreen(navController) }
                                    composable("express/products") { ExpressProductsScreen(navController) }
                                    composable("express/cart") { ExpressCartScreen(navController) }
                                    composable("express/checkout") { ExpressCheckoutScreen(navController) }
                                    composable(
                                        "express/confirmation/{orderId}",
                                        arguments = listOf(navArgument("orderId") { type = NavType.StringType })
                                    ) { entry ->
                                        ExpressConfirmationScreen(entry.arguments?.getString("orderId").orEmpty(), navController)
                                    }
                                    composable("vendor/catalog") { VendorCatalogScreen(navController) }
                                    composable(
                                        "vendor/catalog/product/{slug}",
                                        arguments = listOf(navArgument("slug") { type = NavType.StringType })
                                    ) { entry ->
                                        VendorCatalogProductScreen(entry.arguments?.getString("slug").orEmpty(), navController)
                                    }
                                    composable(
                                        "vendor/catalog/shops/{slug}",
                                        arguments = listOf(navArgument("slug") { type = NavType.StringType })
                                    ) { entry ->
                                        VendorCatalogShopScreen(entry.arguments?.getString("slug").orEmpty(), navController)
                                    }
                                    composable("vendor/catalog/cart") { VendorCatalogCartScreen(navController) }
                                    composable("vendor/catalog/checkout") { VendorCatalogCheckoutScreen(navController) }
                                    composable(
                                        "vendor/catalog/checkout/payment/{orderId}",
                                        arguments = listOf(navArgument("orderId") { type = NavType.StringType })
                                    ) { entry ->
                                        VendorCatalogPaymentScreen(entry.arguments?.getString("orderId").orEmpty(), navController)
                                    }
                                    composable("vendor/catalog/orders") { VendorCatalogOrdersScreen(navController) }
                                    composable(
                                        "vendor/catalog/orders/{id}",
                                        arguments = listOf(navArgument("id") { type = NavType.StringType })
                                    ) { entry ->
                                        VendorCatalogOrderDetailScreen(entry.arguments?.getString("id").orEmpty(), navController)
                                    }
                                    composable("grossiste/orders") { GrossisteOrdersScreen(navController) }
                                    composable(
                                        "grossiste/orders/{id}",
                                        arguments = listOf(navArgument("id") { type = NavType.StringType })
                                    ) { entry ->
                                        GrossisteOrderDetailScreen(entry.arguments?.getString("id").orEmpty(), navController)
                                    }
                                    composable("grossiste/payment-methods") { GrossistePaymentMethodsScreen(navController, this@MainActivity) }

}
