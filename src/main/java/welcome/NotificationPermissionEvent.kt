package welcome

/**
 * Onboarding event: the notification permission step is done.
 */
class NotificationPermissionEvent
