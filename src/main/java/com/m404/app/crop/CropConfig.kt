/*
 * Defines the crop presets. Each one sets an aspect ratio, a maximum output size, whether the
 * ratio is locked, and the toolbar title string. A preset crosses an intent as its ordinal alone:
 * `writeToParcel` writes it and `CREATOR` looks it up again in `entries`. The writer and reader
 * must therefore share the same constant order.
 */
package com.m404.app.crop

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.StringRes
import com.m404.app.R

enum class CropConfig(
    val aspectRatioX: Float,
    val aspectRatioY: Float,
    val maxOutputWidth: Int,
    val maxOutputHeight: Int,
    val isRatioFixed: Boolean,
    @StringRes val titleResId: Int
) : Parcelable {
    UserAvatar(1f, 1f, 200, 200, true, R.string.crop_title_avatar),
    ProductImage(1f, 1f, 800, 800, true, R.string.crop_title_product),
    ShopLogo(1f, 1f, 200, 200, true, R.string.crop_title_logo),
    ShopBanner(4f, 1f, 1200, 300, true, R.string.crop_title_banner),
    /**
     * A zero ratio with `isRatioFixed` false means free-form cropping with no enforced shape.
     */
    ConversationBackground(0f, 0f, 1920, 1920, false, R.string.crop_title_background),
    GroupAvatar(1f, 1f, 200, 200, true, R.string.crop_title_group_avatar);

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Only the ordinal is written; the constructor values come back from the enum itself.
        dest.writeInt(ordinal)
    }

    companion object CREATOR : Parcelable.Creator<CropConfig> {
        override fun createFromParcel(parcel: Parcel): CropConfig {
            // The ordinal read back indexes `entries`, returning the same constant that was
            // written.
            return entries[parcel.readInt()]
        }

        override fun newArray(size: Int): Array<CropConfig?> {
            return arrayOfNulls(size)
        }
    }
}
