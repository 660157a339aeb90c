// Stand-in for the rd protocol's printable marker: a plain replacement, not the real thing.
package com.jetbrains.rd.util.string

interface IPrintable
