// Stand-in for the platform user service: handed to filter builders; nothing here is called.
package kd.bos.servicehelper.user;

public class UserService {
}
