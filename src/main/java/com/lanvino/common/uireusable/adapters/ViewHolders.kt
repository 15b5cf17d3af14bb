package com.lanvino.common.uireusable.adapters

import androidx.recyclerview.widget.RecyclerView

/**
 * The holder's position in the adapter, or null while it has none (removed, or not laid out yet).
 */
fun RecyclerView.ViewHolder.getSafeAdapterPosition(): Int? =
    adapterPosition.takeIf { it != RecyclerView.NO_POSITION }
