// Stand-in for Flutter's obfuscated interface io.flutter.view.q_2: empty, as RequestHelper
// implements it without overriding anything.
package io.flutter.view;

public interface q_2 {
}
