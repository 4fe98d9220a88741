package com.elritia.terralis.ui

// Enlace a la web del autor.
private const val WEB_AUTOR = "https://autor.example/"
