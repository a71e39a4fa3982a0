package com.pelvador.message;

/**
 * 聊天服务连接：URL 为 nginx_server + /ws/<频道...>，只收消息
 */
public class ChatServer extends ConnectServer {
}
