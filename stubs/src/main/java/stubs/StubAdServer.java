package stubs; public class StubAdServer {}
