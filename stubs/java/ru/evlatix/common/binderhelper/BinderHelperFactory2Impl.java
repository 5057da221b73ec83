// Stand-in for the device platform SDK (ru.evlatix.*), which only the platform's devices carry and no
// registry serves: the helper that binds the SDK's services to the platform. The stand-ins bind
// to no platform service, so nothing of it is used; callers only hand it over.
package ru.evlatix.common.binderhelper;

public class BinderHelperFactory2Impl {
}
