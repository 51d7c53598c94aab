/*
 * Orders installed game candidates by app name, ignoring letter case.
 */
package com.example.kbattery

import java.util.Locale

// 按 appName（忽略大小写）排序的比较器
val APP_NAME_COMPARATOR = compareBy<InstalledGameCandidate> {
    // Locale.ROOT keeps the order the same on every device locale; "apple" sorts before "Zoo"
    // here, while a plain string compare puts "Zoo" first.
    it.appName.lowercase(Locale.ROOT)
}
