/*
 * Exposes a list of element channels as an inline completion suggestion, with each channel
 * becoming one variant whose elements stream in from it.
 */
package com.intellij.codeInsight.inline.completion.backend.split

import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestion
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionVariant
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow

internal class ChannelBackedSuggestion(private val variantChannels: List<Channel<InlineCompletionElement>>) : InlineCompletionSuggestion {

  /**
   * Variants keep the channel order. consumeAsFlow yields flows that can be collected only once
   * and that consume their channel, so each variant's elements can be read a single time.
   */
  override suspend fun getVariants(): List<InlineCompletionVariant> {
    return List(variantChannels.size) { index ->
      InlineCompletionVariant.build(elements = variantChannels[index].consumeAsFlow())
    }
  }

}
