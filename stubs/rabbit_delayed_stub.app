{application, rabbit_delayed_stub,
 [{description, "Stand-in for the x-delayed-message exchange type"},
  {vsn, "0.1.0"},
  {modules, [rabbit_delayed_stub]},
  {registered, []},
  {applications, [kernel, stdlib, rabbit]}]}.
