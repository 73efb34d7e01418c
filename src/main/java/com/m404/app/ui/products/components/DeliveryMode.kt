/*
 * Lists delivery modes; declaration order fixes ordinals SLOW 0, STANDARD 1, EXPRESS 2.
 */
package com.m404.app.ui.products.components

enum class DeliveryMode { SLOW, STANDARD, EXPRESS }
