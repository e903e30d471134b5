// Stand-in for the host's IJent: how to deploy and reach IJent over TCP.
package com.intellij.platform.ijent.tcp

interface TcpIjentDeploymentAndConnectionSpec
