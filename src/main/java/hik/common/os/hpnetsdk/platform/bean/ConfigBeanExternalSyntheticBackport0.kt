package hik.common.os.hpnetsdk.platform.bean
