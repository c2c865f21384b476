package com.altatix.findbugs.knowledge

/**
 * What a fact is about. [OTHER] is anything the vocabulary does not name yet, and the default for a [Fact].
 */
enum class FactKind { APP, SIGN_IN, ONBOARDING, SCREEN, CONTROL, DATA, TIMING, TESTS, OTHER }
