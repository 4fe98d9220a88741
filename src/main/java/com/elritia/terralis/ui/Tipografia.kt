package com.elritia.terralis.ui

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.elritia.terralis.R

/** Fuente de la marca: Nunito, solo en Bold. */
val FuenteMarca = FontFamily(
    Font(R.font.nunito_bold, FontWeight.Bold),
)
