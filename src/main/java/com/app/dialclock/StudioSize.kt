/*
 * Names the size a Studio draft is edited at.
 */
package com.app.dialclock

enum class StudioSize { MEDIUM }
